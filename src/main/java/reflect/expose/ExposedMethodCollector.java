/*
 * Gives AnnotatedMemberCache a class's declared methods and turns each one into an ExposedMethod
 * carrying the annotation's value and conflict resolution.
 */
package reflect.expose;

import annotations.ExposeMethodResult;

import inject.AnnotatedMemberCache;

import java.lang.reflect.Method;

final class ExposedMethodCollector extends AnnotatedMemberCache<Method, ExposedMethod> {
  @Override
  protected Method[] fetchMembers(Class paramClass) {
    return paramClass.getDeclaredMethods();
  }
  
  @Override
  protected ExposedMethod toMember(Method paramMethod) {
    // The serializer invokes these methods with no arguments, so any method that takes parameters
    // is rejected here.
    if (paramMethod.getParameterTypes().length > 0)
      throw new IllegalArgumentException("The methods annotated with ExposeMethodResult should have no arguments"); 
    ExposeMethodResult exposeMethodResult = paramMethod.getAnnotation(ExposeMethodResult.class);
    return new ExposedMethod(paramMethod, exposeMethodResult.value(), exposeMethodResult.conflictResolution());
  }
}
