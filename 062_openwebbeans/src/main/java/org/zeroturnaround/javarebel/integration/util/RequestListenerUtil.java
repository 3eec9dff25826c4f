package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * Request listener helpers.
 */
public class RequestListenerUtil {

  /**
   * A listener that tells the given one of each request with the thread's context class loader
   * set to the one current now (the application's), and puts the thread's own back afterwards.
   */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        ClassLoader old = MiscUtil.setContextClassLoader(bound);
        try {
          return listener.rawRequest(context, request, response);
        }
        finally {
          MiscUtil.setContextClassLoader(old);
        }
      }

      public void beforeRequest() throws Exception {
        ClassLoader old = MiscUtil.setContextClassLoader(bound);
        try {
          listener.beforeRequest();
        }
        finally {
          MiscUtil.setContextClassLoader(old);
        }
      }

      public void requestFinally() throws Exception {
        ClassLoader old = MiscUtil.setContextClassLoader(bound);
        try {
          listener.requestFinally();
        }
        finally {
          MiscUtil.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }

      public String toString() {
        return "context class loader bound " + listener;
      }
    };
  }
}
