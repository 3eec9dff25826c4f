package org.zeroturnaround.jrebel.grails2.util;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Empties Spring's ReflectionUtils declaredMethodsCache after each class reload, so the methods of
 * an old class version are not handed out again.
 */
public class ReflectionUtilsCacheClearer implements ClassEventListener {

  private final Map<?, ?> cache;

  private ReflectionUtilsCacheClearer(Map<?, ?> cache) {
    this.cache = cache;
  }

  /** Called from ReflectionUtils' static initializer with its cache. */
  public static void init(Map<?, ?> cache) {
    ReloaderFactory.getInstance().addClassReloadListener(new ReflectionUtilsCacheClearer(cache));
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    cache.clear();
  }

  public int priority() {
    return 0;
  }
}
