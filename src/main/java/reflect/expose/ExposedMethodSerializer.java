/*
 * Writes the results of an object's ExposeMethodResult-annotated methods into a JSON element
 * during serialization. It writes only when paramJsonElement.h() is true. Methods come from a
 * collector shared by all instances and pass through the ExclusionStrategy first. Each method's
 * conflict resolution decides whether its result is written. Reflection failures are rethrown as
 * RuntimeException. Deserialization does nothing.
 */
package reflect.expose;

import annotations.ExposeMethodResult;

import com.google.gson.f_2;
import com.google.gson.l_2;
import com.google.gson.o_2;

import filters.ExclusionStrategy;

import java.lang.reflect.InvocationTargetException;

import postprocess.ObjectSerializer;

public final class ExposedMethodSerializer<T> implements ObjectSerializer<T> {
  private static ExposedMethodCollector collector = new ExposedMethodCollector();
  private final ExclusionStrategy exclusionStrategy;
  
  public ExposedMethodSerializer(ExclusionStrategy paramExclusionStrategy) {
    exclusionStrategy = paramExclusionStrategy;
  }
  
  @Override
  public void deserialize(T paramT, l_2 paramJsonElement, f_2 paramContext) {}
  
  @Override
  public void serialize(l_2 paramJsonElement, T paramT, f_2 paramContext) {
    if (paramJsonElement.h()) {
      o_2 jsonObject = paramJsonElement.c();
      for (ExposedMethod exposedMethod : collector.getAnnotated(paramT.getClass(), ExposeMethodResult.class)) {
        if (exclusionStrategy.shouldSkip(exposedMethod))
          continue; 
        try {
          ExposeMethodResult.ConflictResolution ce = exposedMethod.getConflictResolution();
          boolean allowOverwrite;

          // OVERWRITE always writes. SKIP writes only when jsonObject.m(name) returns false. Any
          // other resolution writes nothing.
          if (ce == ExposeMethodResult.ConflictResolution.OVERWRITE)
            allowOverwrite = true;
          else if (ce == ExposeMethodResult.ConflictResolution.SKIP)
            allowOverwrite = !jsonObject.m(exposedMethod.getName());
          else
            allowOverwrite = false;

          if (!allowOverwrite)
            continue;

          // A null argument array suits the zero-parameter methods that the collector admits.
          Object object = exposedMethod.getMethod().invoke(paramT, (Object[]) null);
          jsonObject.j(exposedMethod.getName(), paramContext.v(object));
        } catch (IllegalAccessException illegalAccessException) {
          throw new RuntimeException("Cannot access exposed method " + exposedMethod.getName(), illegalAccessException);
        } catch (InvocationTargetException invocationTargetException) {
          // The cause is the exception the exposed method itself threw, not the reflection
          // wrapper.
          throw new RuntimeException("Exposed method " + exposedMethod.getName() + " threw an exception", invocationTargetException.getCause());
        }
      }
    }
  }
}
