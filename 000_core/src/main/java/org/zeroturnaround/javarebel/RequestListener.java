package org.zeroturnaround.javarebel;

/**
 * Told about each HTTP request that the servlet container hands to an application: first
 * {@link #rawRequest} (a listener may answer the request itself), then {@link #beforeRequest}
 * before the application sees it and {@link #requestFinally} once it is done.
 *
 * @see RequestIntegration
 */
public interface RequestListener {

  /**
   * @param context the application's servlet context
   * @param request the container's request, a {@link RebelHttpServletRequest} where the container is integrated
   * @param response the container's response, a {@link RebelHttpServletResponse} where the container is integrated
   * @return true when this listener answered the request, so the application does not see it
   */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  /** Runs before the application handles the request. */
  void beforeRequest() throws Exception;

  /** Runs after the request, whether it failed or not. */
  void requestFinally() throws Exception;

  /** Listeners of higher priority are told first; 0 where a listener doesn't say. */
  default int priority() {
    return 0;
  }
}
