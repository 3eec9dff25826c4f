package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Listeners that run with the context class loader of the thread that created them.
 */
public class ClassEventListenerUtil {

  /**
   * @return a listener that holds the given one weakly (as {@link WeakUtil#weak} does) and tells
   * it of each event with the thread's context class loader set to the one current now.
   */
  public static ClassEventListener bindContextClassLoader(ClassEventListener listener) {
    return new ContextClassLoaderListener(listener, Thread.currentThread().getContextClassLoader());
  }

  private static class ContextClassLoaderListener extends WeakUtil.WeakClassEventListener {
    private final ClassLoader contextClassLoader;

    ContextClassLoaderListener(ClassEventListener listener, ClassLoader contextClassLoader) {
      super(listener);
      this.contextClassLoader = contextClassLoader;
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      Thread thread = Thread.currentThread();
      ClassLoader old = thread.getContextClassLoader();
      thread.setContextClassLoader(contextClassLoader);
      try {
        super.onClassEvent(eventType, klass);
      }
      finally {
        thread.setContextClassLoader(old);
      }
    }

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
      Thread thread = Thread.currentThread();
      ClassLoader old = thread.getContextClassLoader();
      thread.setContextClassLoader(contextClassLoader);
      try {
        super.onClassEvent(eventType, klass, changeTypes);
      }
      finally {
        thread.setContextClassLoader(old);
      }
    }
  }
}
