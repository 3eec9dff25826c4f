/*
 * Evicts a cache entry when JRebel reports an event for a class. registerModel records, for each
 * class, the context object used as that cache's key, and the listener registered on construction
 * maps the changed class back to that context and removes it from the map.
 */
package org.zeroturnaround.jrebel.springfox.schema;

import com.fasterxml.classmate.ResolvedType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

/**
 * Handles cache cleaning when a class gets modified.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ModelCacheCleaner {

  private final Map<?, ?> cache;

  public ModelCacheCleaner(Map<?, ?> cache) {
    this.cache = cache;
    // Field initializers, including cel and the class-to-context map, run before this body, so the
    // listener exists when it is registered.
    ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
  }

  private final Map<Class<?>, WeakReference<Object>> cachedClassNameToModelContext = new ConcurrentHashMap<Class<?>, WeakReference<Object>>();

  // Entries are keyed by erased class, so List<String> registers under List; a later context for
  // the same class replaces the earlier one, and other Type kinds are ignored.
  public void registerModel(Object modelContext, Type type) {
    if (type instanceof ResolvedType) {
      Class<?> klass = ((ResolvedType) type).getErasedType();
      cachedClassNameToModelContext.put(klass, new WeakReference<Object>(modelContext));
    } else if (type instanceof Class) {
      cachedClassNameToModelContext.put((Class) type, new WeakReference<Object>(modelContext));
    }
  }

  private void cleanCache(Class<?> klass) {
    if (!cachedClassNameToModelContext.containsKey(klass)) {
      return;
    }
    // This is null once the context has been collected, and then nothing is removed.
    Object modelContext = cachedClassNameToModelContext.get(klass).get();
    if (modelContext != null) {
      this.cache.remove(modelContext);
    }
  }

  // detecting class changes
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {
    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
      cleanCache(klass);
    }
  };
}
