package org.zeroturnaround.javarebel.reloadinfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Collects the classes reloaded, for each of its users apart: a user (any object, held weakly)
 * asks for the classes reloaded since it last asked.
 */
public class ReloadedClassCollector {

  /** For each user, the classes reloaded since it last asked, with the event type. */
  private static final Map<Object, Map<Class<?>, Integer>> reloaded = new WeakHashMap<Object, Map<Class<?>, Integer>>();

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        synchronized (reloaded) {
          for (Map<Class<?>, Integer> classes : reloaded.values())
            classes.put(klass, Integer.valueOf(eventType));
        }
      }

      public int priority() {
        return PRIORITY_CORE;
      }
    });
  }

  /**
   * The first call for a user starts collecting for it and returns no classes; each later call
   * returns the classes reloaded since the call before.
   *
   * @return the reloaded classes (a copy the caller may change) with their event types.
   */
  public static Map<Class<?>, Integer> getReloadedClasses(Object user) {
    synchronized (reloaded) {
      Map<Class<?>, Integer> classes = reloaded.get(user);
      if (classes == null) {
        reloaded.put(user, new HashMap<Class<?>, Integer>());
        return new HashMap<Class<?>, Integer>();
      }
      Map<Class<?>, Integer> result = new HashMap<Class<?>, Integer>(classes);
      classes.clear();
      return result;
    }
  }

  private ReloadedClassCollector() {
  }
}
