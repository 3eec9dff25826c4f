package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Tells the container hooks which requests are remoting requests: POST requests that carry one of
 * the remoting headers (x-rebel-id, x-rebel-stats, x-rebel-info).
 */
public class RequestInterceptorUtil {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static boolean checkAndLogIsRemotingRequest(String method, String rebelId, String rebelStats, String url) {
    return checkAndLogIsRemotingRequest(method, rebelId, rebelStats, null, url);
  }

  public static boolean checkAndLogIsRemotingRequest(String method, String rebelId, String rebelStats, String rebelInfo, String url) {
    if (rebelId == null && rebelStats == null && rebelInfo == null) {
      return false;
    }
    if (!"POST".equalsIgnoreCase(method)) {
      log.info("Ignoring remoting request to {}: method {} instead of POST", url, method);
      return false;
    }
    log.debug("Remoting request to {} (x-rebel-id: {})", url, rebelId);
    return true;
  }

  public static void logInvalidRequestResponseObjectTypes(Object request, Object response) {
    log.debug("Not a remoting request: request {} and response {} are no Rebel servlet request and response",
        request == null ? null : request.getClass().getName(), response == null ? null : response.getClass().getName());
  }
}
