package org.zeroturnaround.javarebel.integration.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RequestInfoManagerFactory;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * What a patched servlet container calls around an application's handling of a request: tells
 * the {@link org.zeroturnaround.javarebel.RequestListener}s and hands the application a
 * {@link RebelRequest} and a {@link RebelResponse} (their jakarta forms in a jakarta container).
 * Dispatches nested in a request (forward, include) are passed through as they are.
 */
public class RequestIntegrationHook {

  private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  static {
    // starts keeping the requests' data before the first request
    RequestInfoManagerFactory.getInstance();
  }

  /**
   * Where a javax.servlet container hands a request (an HttpServletRequest and
   * HttpServletResponse) to an application.
   *
   * @return the request and the response to pass on, or null when a listener answered the
   *         request, so the container must not pass it on
   */
  public static Object[] enter(Object context, Object request, Object response) {
    return enter(context, request, response, false);
  }

  /** {@link #enter} for a jakarta.servlet container: request and response are jakarta.servlet.http ones. */
  public static Object[] enterJakarta(Object context, Object request, Object response) {
    return enter(context, request, response, true);
  }

  private static Object[] enter(Object context, Object request, Object response, boolean jakarta) {
    int[] d = depth.get();
    if (d[0]++ > 0)
      return new Object[] { request, response };
    // the reload check (at most once per check interval) before the application handles the request
    AgentReloader.checkThrottled();
    Object req, resp;
    if (jakarta) {
      req = new JakartaRebelRequest((jakarta.servlet.http.HttpServletRequest) request);
      resp = new JakartaRebelResponse((jakarta.servlet.http.HttpServletResponse) response);
    }
    else {
      req = new RebelRequest((HttpServletRequest) request);
      resp = new RebelResponse((HttpServletResponse) response);
    }
    RequestIntegration ri = RequestIntegrationFactory.getInstance();
    if (ri.fireRawRequest(context, req, resp)) {
      d[0] = 0;
      ri.fireRequestFinally();
      return null;
    }
    ri.fireBeforeRequest();
    return new Object[] { req, resp };
  }

  /** Called when the container's handling of the request ends, however it ends. */
  public static void exit() {
    int[] d = depth.get();
    if (d[0] > 0 && --d[0] == 0)
      RequestIntegrationFactory.getInstance().fireRequestFinally();
  }
}
