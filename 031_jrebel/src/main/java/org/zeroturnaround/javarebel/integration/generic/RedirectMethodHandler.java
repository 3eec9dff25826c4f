package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;

/**
 * A proxy handler that calls each method on a target which can be replaced, so holders of the
 * proxy see the new target.
 */
public class RedirectMethodHandler implements MethodHandler {

  private volatile Object target;

  public RedirectMethodHandler(Object target) {
    this.target = target;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    try {
      if (!thisMethod.isAccessible())
        thisMethod.setAccessible(true);
      return thisMethod.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
}
