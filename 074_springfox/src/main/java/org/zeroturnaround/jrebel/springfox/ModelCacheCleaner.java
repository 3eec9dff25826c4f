/*
 * Evicts entries from a map keyed by ModelContext when the reloader reports a class event.
 * registerModel records, per erased class, a weak reference to the context built for it; the
 * listener looks that class up and removes the context from the wrapped map. Contexts must be
 * registered before the event to be evicted.
 */
package org.zeroturnaround.jrebel.springfox;

import com.fasterxml.classmate.ResolvedType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

import springfox.documentation.spi.schema.contexts.ModelContext;

public class ModelCacheCleaner {

  /**
   * Keys are ModelContext instances; only removal is done here, so wildcard types suffice.
   */
  private final Map<?, ?> cache;

  /**
   * One entry per class, so a later registration for the same class replaces the earlier one and
   * only the last context is evicted; weak values let contexts be collected, and a collected one
   * is skipped.
   */
  private final Map<Class<?>, WeakReference<ModelContext>> cachedClassNameToModelContext =
      new ConcurrentHashMap<Class<?>, WeakReference<ModelContext>>();

  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {
    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
      cleanCache(klass);
    }
  };

  public ModelCacheCleaner(Map<?, ?> cache) {
    this.cache = cache;
    // need to store hard reference
    ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
  }

  /**
   * Types that are neither ResolvedType nor Class are not recorded, so this cleaner never evicts
   * their entries.
   */
  public void registerModel(ModelContext modelContext, Type type) {
    if (type instanceof ResolvedType) {
      Class<?> klass = ((ResolvedType)type).getErasedType();
      cachedClassNameToModelContext.put(klass, new WeakReference<ModelContext>(modelContext));
    } else if (type instanceof Class) {
      cachedClassNameToModelContext.put((Class)type, new WeakReference<ModelContext>(modelContext));
    }
  }

  private void cleanCache(Class<?> klass) {
    if (!cachedClassNameToModelContext.containsKey(klass)) {
      return;
    }
    // Entries are never removed from this map, so get after containsKey returns a non-null
    // reference.
    ModelContext modelContext = cachedClassNameToModelContext.get(klass).get();
    if (modelContext != null) {
      cache.remove(modelContext);
    }
  }
}
