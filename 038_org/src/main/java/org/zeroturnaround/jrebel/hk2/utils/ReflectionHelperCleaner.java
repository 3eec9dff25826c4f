/*
 * Empties the four reflection caches held by an HK2 service locator's class reflection helper. The
 * constructor reaches the helper and captures the cache maps by private field name once, so a
 * missing field fails construction rather than run(); each run() then clears those same map
 * instances.
 */
package org.zeroturnaround.jrebel.hk2.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.glassfish.hk2.api.ServiceLocator;

public class ReflectionHelperCleaner implements Runnable {

  private final Map<?, ?> fieldCache;
  private final Map<?, ?> methodCache;
  private final Map<?, ?> preDestroyCache;
  private final Map<?, ?> postConstructCache;

  public ReflectionHelperCleaner(ServiceLocator locator) throws Exception {
    Object reflectionHelper = getHelper(locator);
    fieldCache = getField(reflectionHelper, "fieldCache");
    methodCache = getField(reflectionHelper, "methodCache");
    preDestroyCache = getField(reflectionHelper, "preDestroyCache");
    postConstructCache = getField(reflectionHelper, "postConstructCache");

  }

  public void run() {
    fieldCache.clear();
    methodCache.clear();
    preDestroyCache.clear();
    postConstructCache.clear();
  }

  // The reflection helper is only reachable through a non-public method of the locator implementation
  private Object getHelper(ServiceLocator locator) throws Exception {
    // getDeclaredMethod searches only the locator's runtime class, so the getter must be declared
    // there, not inherited from a superclass.
    Method helperGetter = locator.getClass().getDeclaredMethod("getClassReflectionHelper");
    helperGetter.setAccessible(true);
    return helperGetter.invoke(locator);
  }

  private <T> T getField(Object o, String name) throws Exception {
    // Likewise only the helper's own class is searched, so each cache field must be declared
    // directly on it.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

}
