package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * The agent's {@link RequestIntegration}: listeners sorted by priority (highest first), those
 * added for one context told only about that context's requests. A listener's failure is logged
 * and the others are still told.
 */
public class AgentRequestIntegration implements RequestIntegration {

  private static final Logger log = LoggerFactory.getInstance();

  private static class Entry {
    final Object context;
    final RequestListener listener;

    Entry(Object context, RequestListener listener) {
      this.context = context;
      this.listener = listener;
    }
  }

  private static final Comparator<Entry> BY_PRIORITY = new Comparator<Entry>() {
    public int compare(Entry a, Entry b) {
      return Integer.compare(b.listener.priority(), a.listener.priority());
    }
  };

  private volatile List<Entry> entries = Collections.emptyList();

  /** The listeners told about the request running on this thread. */
  private final ThreadLocal<List<RequestListener>> current = new ThreadLocal<List<RequestListener>>();

  public void addRequestListener(RequestListener listener) {
    addRequestListener(null, listener);
  }

  public synchronized void addRequestListener(Object context, RequestListener listener) {
    List<Entry> list = new ArrayList<Entry>(entries);
    list.add(new Entry(context, listener));
    Collections.sort(list, BY_PRIORITY);
    entries = list;
  }

  public synchronized void removeRequestListener(RequestListener listener) {
    List<Entry> list = new ArrayList<Entry>(entries);
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i).listener == listener)
        list.remove(i);
    }
    entries = list;
  }

  public boolean fireRawRequest(Object context, Object request, Object response) {
    List<RequestListener> listeners = new ArrayList<RequestListener>();
    for (Entry e : entries) {
      if (e.context == null || e.context == context)
        listeners.add(e.listener);
    }
    current.set(listeners);
    for (RequestListener l : listeners) {
      try {
        if (l.rawRequest(context, request, response)) {
          log.debug("Request answered by {}", l);
          return true;
        }
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
    return false;
  }

  public void fireBeforeRequest() {
    for (RequestListener l : listeners()) {
      try {
        l.beforeRequest();
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
  }

  public void fireRequestFinally() {
    List<RequestListener> listeners = listeners();
    current.remove();
    for (RequestListener l : listeners) {
      try {
        l.requestFinally();
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
  }

  private List<RequestListener> listeners() {
    List<RequestListener> listeners = current.get();
    if (listeners != null)
      return listeners;
    listeners = new ArrayList<RequestListener>();
    for (Entry e : entries) {
      if (e.context == null)
        listeners.add(e.listener);
    }
    return listeners;
  }
}
