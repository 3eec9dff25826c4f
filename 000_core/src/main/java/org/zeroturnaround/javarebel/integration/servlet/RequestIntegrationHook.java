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
 * {@link RebelRequest} and a {@link RebelResponse}. Dispatches nested in a request (forward,
 * include) are passed through as they are.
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
   * @return the request and the response to pass on, or null when a listener answered the
   *         request, so the container must not pass it on
   */
  public static Object[] enter(Object context, HttpServletRequest request, HttpServletResponse response) {
    int[] d = depth.get();
    if (d[0]++ > 0)
      return new Object[] { request, response };
    // the reload check (at most once per check interval) before the application handles the request
    AgentReloader.checkThrottled();
    RebelRequest req = new RebelRequest(request);
    RebelResponse resp = new RebelResponse(response);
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
