package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Ties a listener's life to a class loader: the loader keeps the listener, and the listener that
 * is registered holds it weakly, so it lives exactly as long as the loader.
 */
public class ClassLoaderLocalUtil {

  private static final Map<ClassLoader, List<ClassEventListener>> listeners = new WeakHashMap<ClassLoader, List<ClassEventListener>>();

  public static ClassEventListener bind(ClassEventListener listener, ClassLoader loader) {
    synchronized (listeners) {
      List<ClassEventListener> kept = listeners.get(loader);
      if (kept == null)
        listeners.put(loader, kept = new ArrayList<ClassEventListener>());
      kept.add(listener);
    }
    return WeakUtil.weak(listener);
  }
}
