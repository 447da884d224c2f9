/*
 * Value holder that pairs a reflected Method with the name it is written under and its conflict
 * rule. ExposedMethodCollector builds these from the ExposeMethodResult annotation, and
 * ExposedMethodSerializer reads them.
 */
package reflect.expose;

import annotations.ExposeMethodResult;

import java.lang.reflect.Method;

public final class ExposedMethod {
  private final Method method;
  private final ExposeMethodResult.ConflictResolution conflictResolution;
  private final String name;
  
  public ExposedMethod(Method paramMethod, String paramString, ExposeMethodResult.ConflictResolution paramConflictResolution) {
    method = paramMethod;
    name = paramString;
    conflictResolution = paramConflictResolution;
  }
  
  public ExposeMethodResult.ConflictResolution getConflictResolution() {
    return conflictResolution;
  }
  
  public Method getMethod() {
    return method;
  }
  
  public String getName() {
    return name;
  }
}
