package org.zeroturnaround.jrebel.websphere855.util;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * <p>Dispatches class events to the specified target.</p> 
 * <p>First parameter is the event</p>
 * <p>Second parameter is the class.</p>
 * <p>Note: the target has to have a public 2 param method with the given name</p>   
 */
public class DispatchingClassEventListener implements ClassEventListener {

  private final Object target;
  private final Method targetMethod;
  private final int priority;

  /**
   * @param target The class object to dispatch events on. A method (int, Class) with the given name should be defined.
   * @param classEventHandlerMethod The name of the class event handler method
   * @param priority The priority of this class event listener
   *
   */
  public DispatchingClassEventListener(Object target, String classEventHandlerMethod, int priority) {
    this.target = target;
    try {
      // Looked up once. getMethod finds only public methods, inherited ones included, taking (int,
      // Class). On failure the error is logged and rethrown, so no listener exists without a
      // handler.
      this.targetMethod = target.getClass().getMethod(classEventHandlerMethod, new Class[]{Integer.TYPE, classForName("java.lang.Class")});
    } catch (Exception e) {
      LoggerFactory.getLogger("WebSphere855-EJB").error(e);
      throw new RuntimeException(e);
    }      
    this.priority = priority;
  }

  /**
   * Notifies target object about the class event.
   */
  public void onClassEvent(int eventType, Class klass) {
    try {
      // The event type is boxed for reflection. Any failure, including one thrown by the handler,
      // is rethrown unchecked.
      targetMethod.invoke(target, new Object[]{new Integer(eventType), klass});
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int priority() {
    return priority;
  }

  static Class classForName(String className) {
    try
    {
        return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
        // Turns the checked exception into an Error while keeping the original cause.
        throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
    }
  }

}
