package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;

/**
 * Checks classes for changes of their class files and tells the registered listeners when a class
 * was reloaded.
 */
public interface Reloader {

  /** @return whether the class comes from a class file on disk that can change. */
  boolean isReloadableClass(Class<?> klass);

  /** @return whether listeners are being told of a reload of this class right now. */
  boolean isReloadingClass(Class<?> klass);

  /**
   * Reloads the class where its class file changed since it was last seen.
   *
   * @return whether the class was reloaded.
   */
  boolean checkAndReload(Class<?> klass);

  /** Checks every class that listeners watch, and reloads those that changed. */
  void triggerClassReload();

  /** Runs the static initializer of the class again, now. */
  void reinitClass(Class<?> klass);

  /** Runs the static initializer of the class again each time the class is reloaded. */
  void reinitOnReload(Class<?> klass);

  /**
   * Called from a listener while an event is delivered: the listeners of a lower priority are
   * not told of this event.
   */
  void blockReloadListeners(int priority);

  /** Told of every class reloaded. */
  void addClassReloadListener(ClassEventListener listener);

  /** Told of every class reloaded while the listener in the reference lives. */
  void addClassReloadListener(WeakReference<? extends ClassEventListener> listener);

  void addClassReloadListener(Class<?> klass, ClassEventListener listener);

  void addClassReloadListener(Class<?>[] klasses, ClassEventListener listener);

  /** Told when the class or any of its superclasses or interfaces is reloaded. */
  void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener);

  /** Told, with klass, when klass or any of the given classes is reloaded. */
  void addDependencyReloadListener(Class<?> klass, Class<?>[] dependencies, ClassEventListener listener);

  /** Told before each check of the class. */
  void addReloadCheckListener(Class<?> klass, ReloadCheckListener listener);

  /**
   * Run before the reloader checks all the classes it watches, and before it reloads a class that
   * changed, so caches that could hold old class data are dropped first.
   */
  void addBeforeReloadCheck(Runnable check);
}
