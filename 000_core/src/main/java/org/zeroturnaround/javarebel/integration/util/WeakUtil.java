package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Listeners and sets that hold their objects weakly, so a registration doesn't keep an
 * application's objects (and class loader) alive.
 */
public class WeakUtil {

  /** A listener that passes events on to another while that one lives. */
  public static class WeakClassEventListener implements ClassEventListener {
    private final WeakReference<ClassEventListener> ref;
    private volatile int lastPriority;

    WeakClassEventListener(ClassEventListener listener) {
      this.ref = new WeakReference<ClassEventListener>(listener);
    }

    /** @return the listener, or null once it was collected. */
    public ClassEventListener get() {
      return ref.get();
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      ClassEventListener l = ref.get();
      if (l != null)
        l.onClassEvent(eventType, klass);
    }

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
      ClassEventListener l = ref.get();
      if (l != null)
        l.onClassEvent(eventType, klass, changeTypes);
    }

    public int priority() {
      ClassEventListener l = ref.get();
      if (l != null)
        lastPriority = l.priority();
      return lastPriority;
    }

    public String toString() {
      return "weak " + ref.get();
    }
  }

  public static ClassEventListener weak(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return weak(listener);
  }

  /** A request listener that passes the calls on to another while that one lives. */
  public static class WeakRequestListener implements RequestListener {
    private final WeakReference<RequestListener> ref;
    private volatile int lastPriority;

    WeakRequestListener(RequestListener listener) {
      this.ref = new WeakReference<RequestListener>(listener);
    }

    /** @return the listener, or null once it was collected. */
    public RequestListener get() {
      return ref.get();
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      RequestListener l = ref.get();
      return l != null && l.rawRequest(context, request, response);
    }

    public void beforeRequest() throws Exception {
      RequestListener l = ref.get();
      if (l != null)
        l.beforeRequest();
    }

    public void requestFinally() throws Exception {
      RequestListener l = ref.get();
      if (l != null)
        l.requestFinally();
    }

    public int priority() {
      RequestListener l = ref.get();
      if (l != null)
        lastPriority = l.priority();
      return lastPriority;
    }

    public String toString() {
      return "weak " + ref.get();
    }
  }

  public static RequestListener weak(RequestListener listener) {
    return new WeakRequestListener(listener);
  }

  public static RequestListener weakRL(RequestListener listener) {
    return weak(listener);
  }

  /** A filter that matches as another does while that one lives, and nothing after. */
  public static ClassIdentityFilter weak(ClassIdentityFilter filter) {
    final WeakReference<ClassIdentityFilter> ref = new WeakReference<ClassIdentityFilter>(filter);
    return new ClassIdentityFilter() {
      public boolean matches(ClassLoader cl, String className) {
        ClassIdentityFilter f = ref.get();
        return f != null && f.matches(cl, className);
      }
    };
  }

  /** A destruction listener that passes the call on to another while that one lives. */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null)
          l.onDestroy(cl);
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static <T> Set<T> createWeakHashSet(Collection<? extends T> elements) {
    Set<T> set = createWeakHashSet();
    set.addAll(elements);
    return set;
  }

  /** A set that holds its elements weakly and tells them apart by identity. */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap<T, Boolean>());
  }
}
