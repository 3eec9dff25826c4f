package org.zeroturnaround.javarebel.service;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestListener;

public class ServiceRequestUtil {

  /** A service request listener that runs the request listener's before and finally steps. */
  public static ServiceRequestListener fromRequestListener(final RequestListener listener, final int priority) {
    return new ServiceRequestListener() {
      public void beforeRequest() throws Exception {
        listener.beforeRequest();
      }

      public void requestFinally() throws Exception {
        listener.requestFinally();
      }

      public int priority() {
        return priority;
      }

      public String toString() {
        return "service " + listener;
      }
    };
  }

  /** A listener that passes the calls on to another while that one lives. */
  public static ServiceRequestListener weak(ServiceRequestListener listener) {
    final WeakReference<ServiceRequestListener> ref = new WeakReference<ServiceRequestListener>(listener);
    final int priority = listener.priority();
    return new ServiceRequestListener() {
      public void beforeRequest() throws Exception {
        ServiceRequestListener l = ref.get();
        if (l != null)
          l.beforeRequest();
      }

      public void requestFinally() throws Exception {
        ServiceRequestListener l = ref.get();
        if (l != null)
          l.requestFinally();
      }

      public int priority() {
        return priority;
      }

      public String toString() {
        return "weak " + ref.get();
      }
    };
  }
}
