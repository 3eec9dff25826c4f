package org.zeroturnaround.javarebel.jaxrs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * The RESTEasy scanner listeners of each servlet context (held weakly, compared by identity).
 */
public class JrResteasyScannerListenersRegistry {

  private static final Map<Object, List<JrResteasyScannerListener>> listeners = new WeakIdentityHashMap<Object, List<JrResteasyScannerListener>>();

  public static synchronized void add(Object servletContext, JrResteasyScannerListener listener) {
    List<JrResteasyScannerListener> list = listeners.get(servletContext);
    if (list == null) {
      list = new ArrayList<JrResteasyScannerListener>();
      listeners.put(servletContext, list);
    }
    list.add(listener);
  }

  /** @return a copy of the context's listeners; empty where it has none. */
  public static synchronized List<JrResteasyScannerListener> get(Object servletContext) {
    List<JrResteasyScannerListener> list = listeners.get(servletContext);
    return list == null ? new ArrayList<JrResteasyScannerListener>() : new ArrayList<JrResteasyScannerListener>(list);
  }
}
