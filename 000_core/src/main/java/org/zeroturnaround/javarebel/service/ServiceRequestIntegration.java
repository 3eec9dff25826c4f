package org.zeroturnaround.javarebel.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * Keeps the {@link ServiceRequestListener}s, sorted by priority (highest first), and tells them
 * about the service requests that a patched server hands over. A listener's failure is logged and
 * the others are still told.
 */
public class ServiceRequestIntegration {

  private static final Logger log = LoggerFactory.getInstance();

  private static final Comparator<ServiceRequestListener> BY_PRIORITY = new Comparator<ServiceRequestListener>() {
    public int compare(ServiceRequestListener a, ServiceRequestListener b) {
      return Integer.compare(b.priority(), a.priority());
    }
  };

  private volatile List<ServiceRequestListener> listeners = Collections.emptyList();

  public synchronized void addRequestListener(ServiceRequestListener listener) {
    List<ServiceRequestListener> list = new ArrayList<ServiceRequestListener>(listeners);
    list.add(listener);
    Collections.sort(list, BY_PRIORITY);
    listeners = list;
  }

  public synchronized void removeRequestListener(ServiceRequestListener listener) {
    List<ServiceRequestListener> list = new ArrayList<ServiceRequestListener>(listeners);
    list.remove(listener);
    listeners = list;
  }

  /** Runs the reload check (at most once per check interval), then tells the listeners. */
  public void fireBeforeRequest() {
    AgentReloader.checkThrottled();
    for (ServiceRequestListener l : listeners) {
      try {
        l.beforeRequest();
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
  }

  public void fireRequestFinally() {
    for (ServiceRequestListener l : listeners) {
      try {
        l.requestFinally();
      }
      catch (Throwable t) {
        log.error(t);
      }
    }
  }
}
