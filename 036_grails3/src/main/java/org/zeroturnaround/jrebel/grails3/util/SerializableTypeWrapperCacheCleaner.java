package org.zeroturnaround.jrebel.grails3.util;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Empties Spring's SerializableTypeWrapper cache after each class reload, so no wrapped type of an
 * old class version is handed out.
 */
public class SerializableTypeWrapperCacheCleaner implements ClassEventListener {

  private final Map<?, ?> cache;

  private SerializableTypeWrapperCacheCleaner(Map<?, ?> cache) {
    this.cache = cache;
  }

  /** Called from SerializableTypeWrapper's static initializer with its cache. */
  public static void init(Map<?, ?> cache) {
    ReloaderFactory.getInstance().addClassReloadListener(new SerializableTypeWrapperCacheCleaner(cache));
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    cache.clear();
  }

  public int priority() {
    return 0;
  }
}
