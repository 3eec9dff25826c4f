/*
 * Adapts a JRebel class event to a call on a public method of any object, where the method takes
 * an int event type and a Class and is found by name through reflection once in the constructor.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DispatchingClassEventListener implements ClassEventListener {

  private final Object target;
  private final Method targetMethod;
  private final int priority;

  public DispatchingClassEventListener(Object target, String targetMethodName, int priority) {
    this.target = target;
    try {
      // A missing or non-public method is logged and rethrown as RuntimeException, so construction
      // fails.
      this.targetMethod = target.getClass().getMethod(targetMethodName, new Class[] { Integer.TYPE, cachedClassClass == null ? (cachedClassClass = loadClass("java.lang.Class")) : cachedClassClass });
    } catch (Exception e) {
      LoggerFactory.getLogger("WebSphere-EJB").error(e);
      throw new RuntimeException(e);
    }
    this.priority = priority;
  }

  public void onClassEvent(int eventType, Class klass) {
    try {
      // The event type is boxed for reflection; errors, including exceptions thrown by the target,
      // come back wrapped in RuntimeException.
      targetMethod.invoke(target, new Object[] { new Integer(eventType), klass });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int priority() {
    return priority;
  }

  static Class cachedClassClass;
  static Class loadClass(String theClassName) {
    try {
      return Class.forName(theClassName);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
