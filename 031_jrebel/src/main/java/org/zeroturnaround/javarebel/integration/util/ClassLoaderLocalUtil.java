package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Ties a listener's life to a class and so to its loader: the class keeps the listener as its class
 * value (which keeps neither the class nor its loader alive), and the listener that is registered
 * holds it weakly, so it lives exactly as long as the loader.
 */
public class ClassLoaderLocalUtil {

  private static final ClassValue<List<ClassEventListener>> listeners = new ClassValue<List<ClassEventListener>>() {
    protected List<ClassEventListener> computeValue(Class<?> klass) {
      return new ArrayList<ClassEventListener>();
    }
  };

  public static ClassEventListener bind(ClassEventListener listener, Class<?> klass) {
    List<ClassEventListener> kept = listeners.get(klass);
    synchronized (kept) {
      kept.add(listener);
    }
    return WeakUtil.weak(listener);
  }
}
