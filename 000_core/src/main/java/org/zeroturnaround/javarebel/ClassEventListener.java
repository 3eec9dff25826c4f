package org.zeroturnaround.javarebel;

import java.util.Collection;

/**
 * Told when a class it is registered for changes. Listeners run in order of {@link #priority()},
 * highest first.
 */
public interface ClassEventListener {

  /** The class was reloaded: its class file changed. */
  int EVENT_RELOADED = 1;

  int PRIORITY_CORE = 1000000;
  int PRIORITY_DEFAULT = 0;
  int PRIORITY_WEB = -1000;

  /** What changed in a reloaded class. */
  enum ChangeType {
    /** Only method bodies changed: the same fields, methods, supertypes and modifiers. */
    ONLY_BODY
  }

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  /**
   * Called by the reloader with what changed; by default passes the event on to
   * {@link #onClassEvent(int, Class)}.
   */
  default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
    onClassEvent(eventType, klass);
  }

  int priority();
}
