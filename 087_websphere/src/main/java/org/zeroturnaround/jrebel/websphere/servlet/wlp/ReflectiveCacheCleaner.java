/*
 * Reaches into an overlay's private cacheStore and its cache map, which is keyed by resource path
 * and then by class, and removes one class's entry.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Helper class that uses reflection to clean the cache manually.
 */
public class ReflectiveCacheCleaner {
  public static void clean(Object overlay, String resourcePath, Class toClean) {
    try
    {
      Object cacheStore = getField(overlay, "cacheStore");
      // Locking cacheStore orders this removal with any other code that synchronizes on the same
      // object.
      synchronized (cacheStore) {
        Map<String, Map<Class, Object>> caches = (Map<String, Map<Class, Object>>) getField(cacheStore, "cache");
        Map<Class, Object> classStore = (Map<Class, Object>) caches.get(resourcePath);
        if (classStore != null) {
          classStore.remove(toClean);
          // A path whose class map becomes empty is removed entirely.
          if (classStore.isEmpty()) {
            caches.remove(resourcePath);
          }
        }
      }
    } catch (Exception e) {
      // Any reflection or cast failure is rethrown unchecked and names the overlay's runtime
      // class.
      throw new RuntimeException("failed to clean caches in " + overlay.getClass().getName(), e);
    }
  }

  private static Object getField(Object object, String name) throws IllegalAccessException, NoSuchFieldException {
    // getDeclaredField looks only at the runtime class itself, so the field must be declared there
    // and not in a superclass.
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
