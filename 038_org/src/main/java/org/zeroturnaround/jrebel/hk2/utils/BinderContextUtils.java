package org.zeroturnaround.jrebel.hk2.utils;

import org.glassfish.hk2.utilities.Binder;

/**
 * The binder that binds on the current thread (set by WrappedBinder, reset when
 * ServiceLocatorUtilities.bind returns).
 */
public class BinderContextUtils {

  private static final ThreadLocal<Binder> currentBinder = new ThreadLocal<Binder>();

  public static Binder getCurrentBinder() {
    return currentBinder.get();
  }

  public static void setCurrentBinder(Binder binder) {
    currentBinder.set(binder);
  }

  public static void resetCurrentBinderClass() {
    currentBinder.remove();
  }
}
